package com.adventnet.passtrix;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.time.Instant;
import java.util.Properties;

/**
 * The account store and the user audit. Accounts are kept in a properties file, one line
 * "resourceName/accountName=password" each, written back on every change. The audit is a file
 * with one tab-separated line a record.
 */
public class PersistenceHandler
{
    private static final Properties accounts = new Properties();
    private static String dataFile;
    private static String auditFile;

    /**
     * Loads the accounts from dataPath; audit records go to auditPath.
     */
    public static synchronized void load(final String dataPath, final String auditPath) throws IOException
    {
        dataFile = dataPath;
        auditFile = auditPath;
        // Clearing first means a later load drops accounts missing from the new file.
        accounts.clear();
        // A missing data file throws here, after both file names have already been replaced.
        try(InputStream in = new FileInputStream(dataFile))
        {
            accounts.load(in);
        }
    }

    /**
     * The account's password, or null when the resource or account is unknown.
     */
    public static synchronized String getPassword(final String resourceName, final String accountName)
    {
        // The key must match the one setPassword writes, e.g. resource db and account sa give
        // db/sa.
        return accounts.getProperty(resourceName + "/" + accountName);
    }

    public static synchronized void setPassword(final String resourceName, final String accountName, final String password) throws IOException
    {
        accounts.setProperty(resourceName + "/" + accountName, password);
        // Every save rewrites the whole store; if writing fails, the new value stays in memory but
        // not on disk.
        try(OutputStream out = new FileOutputStream(dataFile))
        {
            accounts.store(out, null);
        }
    }

    public static synchronized void userAudit(final String userName, final String operatedOn, final String ipAddress, final String operation, final String reason) throws IOException
    {
        // Append mode creates the file if needed and keeps earlier records.
        try(Writer out = new FileWriter(auditFile, true))
        {
            out.write(Instant.now() + "\t" + userName + "\t" + operatedOn + "\t" + ipAddress + "\t" + operation + "\t" + reason + "\n");
        }
    }
}
