/*
 * Exercises the Passwords handler end to end. Each test writes a settings file, an account store
 * holding db/sa=OldPass1 and an audit path into a temporary folder, starts the real server on a
 * free port, and calls it over HTTP as API user tester. Results are checked through the returned
 * map's resultCode and message, the password read back from the store file on disk, and the tail
 * of the audit file. The server state is static, so each test's start reloads it, and the server
 * is shut down after every test.
 */
package org.apache.xmlrpc.pmp;

import com.adventnet.passtrix.I18NUserUtil;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calls the Passwords handler over XML-RPC, through the real start, with a temporary settings
 * file, account store and audit file.
 */
public class PasswordsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebServer server;
    private File data;
    private File audit;

    /**
     * Call this at most once per test, because TemporaryFolder.newFile throws when the file
     * already exists; apiPassword is sent as the basic-auth password, and only "secret" matches
     * api.user.tester.
     */
    private XmlRpcClient start(final boolean slave, final String apiPassword) throws Exception
    {
        data = folder.newFile("accounts.properties");
        Files.write(data.toPath(), "db/sa=OldPass1\n".getBytes(StandardCharsets.UTF_8));
        // Only a path is made here: the audit file is first created by the append in
        // PersistenceHandler.userAudit.
        audit = new File(folder.getRoot(), "audit.log");
        final File settings = folder.newFile("server.properties");
        final String text = "port=0\nslave=" + slave + "\ndata.file=" + data + "\naudit.file=" + audit + "\napi.user.tester=secret\n";
        Files.write(settings.toPath(), text.getBytes(StandardCharsets.UTF_8));
        server = PasswordsServer.start(settings.getPath());

        final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // getPort is used because the settings ask for port 0, so the real port is known only
        // after the server binds.
        config.setServerURL(new URL("http://127.0.0.1:" + server.getPort() + "/"));
        config.setBasicUserName("tester");
        config.setBasicPassword(apiPassword);
        final XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client;
    }

    @After
    public void stop()
    {
        server.shutdown();
    }

    private static Map call(final XmlRpcClient client, final String method, final Object... params) throws Exception
    {
        // The params array is passed through as the method's argument list, so an Object[] built
        // by the caller keeps its shape.
        return (Map) client.execute("Passwords." + method, params);
    }

    private static void assertRefused(final String messageKey, final Map result)
    {
        assertEquals(8, result.get("resultCode"));
        assertEquals(I18NUserUtil.getMsg(messageKey), result.get("message"));
    }

    /**
     * Reads the file anew, so it checks what was written to disk rather than the server's
     * in-memory map.
     */
    private String stored() throws Exception
    {
        final Properties accounts = new Properties();
        try(InputStream in = new FileInputStream(data))
        {
            accounts.load(in);
        }
        return accounts.getProperty("db/sa");
    }

    private String audit() throws Exception
    {
        return new String(Files.readAllBytes(audit.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void updateStoresTheGivenPasswordAndAuditsTheCaller() throws Exception
    {
        final Map result = call(start(false, "secret"), "update", "db", "sa", "rotation", "NewPass2", false);
        assertEquals(0, result.get("resultCode"));
        assertEquals("NewPass2", stored());
        assertTrue(audit(), audit().endsWith("\ttester\tdb/sa\t127.0.0.1\tPassword Changed\trotation\n"));
    }

    @Test
    public void updateWithoutPasswordSetsARandomOne() throws Exception
    {
        final Map result = call(start(false, "secret"), "update", "db", "sa", "rotation", false, "HD-7");
        assertEquals(0, result.get("resultCode"));
        // The pattern matches the 16-character letters-and-digits password built by
        // PMPAPIUtils.reset.
        assertTrue(stored().matches("[A-Za-z0-9]{16}"));
        assertTrue(audit(), audit().endsWith("\trotation (helpdesk id HD-7)\n"));
    }

    @Test
    public void retrieveReturnsTheStoredPassword() throws Exception
    {
        final Map result = call(start(false, "secret"), "retrieve", "db", "sa", "audit check");
        assertEquals(0, result.get("resultCode"));
        assertEquals("OldPass1", result.get("password"));
        assertTrue(audit(), audit().endsWith("\tPassword Retrieved\taudit check\n"));
    }

    @Test
    public void harmfulContentInAnyCaseIsRefusedAndAudited() throws Exception
    {
        // The upper-case account name checks that detection ignores case; the expected audit
        // record has N/A as the operated-on field, followed by the message text and the offending
        // input.
        final Map result = call(start(false, "secret"), "update", "db", "<SCRIPT>x", "rotation", "NewPass2", false);
        assertRefused("java.Passwords.PMP_detected_harmful_content", result);
        assertEquals("OldPass1", stored());
        assertTrue(audit(), audit().endsWith("\tN/A\t127.0.0.1\tHarmful Content Entered\t" + I18NUserUtil.getMsg("java.Passwords.PMP_detected_harmful_content_in") + " <SCRIPT>x\n"));
    }

    @Test
    public void secondaryServerRefusesEveryUpdateButRetrieves() throws Exception
    {
        final XmlRpcClient client = start(true, "secret");
        // Four update argument shapes, with and without a password and a helpdesk id, must each be
        // refused on a secondary server.
        final Object[][] updates = {{"db", "sa", "r", "NewPass2", false}, {"db", "sa", "r", false}, {"db", "sa", "r", "NewPass2", false, "HD"}, {"db", "sa", "r", false, "HD"}};
        for(final Object[] params : updates)
        {
            final Map result = call(client, "update", params);
            assertRefused("java.Passwords.Operation_is_not_allowed_in", result);
        }
        assertEquals("OldPass1", stored());
        // Retrieval is still expected to work here, called with only a resource and an account.
        assertEquals("OldPass1", call(client, "retrieve", "db", "sa").get("password"));
    }

    @Test
    public void wrongApiPasswordIsRefused() throws Exception
    {
        // The wrong password still reaches the handler, which is expected to answer with the
        // Invalid_API_user text and leave the store unchanged.
        final Map result = call(start(false, "wrong"), "update", "db", "sa", "rotation", "NewPass2", false);
        assertRefused("java.PMPAPIUtils.Invalid_API_user", result);
        assertEquals("OldPass1", stored());
    }

    @Test
    public void unknownResourceOrAccountIsReported() throws Exception
    {
        final XmlRpcClient client = start(false, "secret");
        // Both a known resource with an unknown account and an unknown resource are expected to
        // give the not-found result.
        final Map update = call(client, "update", "db", "nobody", "rotation", "NewPass2", false);
        final Map retrieve = call(client, "retrieve", "other", "sa");
        assertRefused("java.PMPAPIUtils.Resource_or_account_not_found", update);
        assertRefused("java.PMPAPIUtils.Resource_or_account_not_found", retrieve);
    }
}
