/*
 * Checks how BrowserBot reads its two browser flags from te-browserbot.sqlite in LIB_DIR, by
 * calling the private static loadConfigOptions through reflection. writeConfig builds the table
 * from the CREATE TABLE statement in conf/tb_browser_config.sql and inserts rows of two flags. The
 * file is deleted after each test so that no test sees another test's rows.
 */
package com.solnotia.browserbot;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.tmatesoft.sqljet.core.SqlJetTransactionMode;
import org.tmatesoft.sqljet.core.table.SqlJetDb;

public class BrowserConfigTest {
    private static final File DB_FILE = new File(BrowserBot.LIB_DIR + "te-browserbot.sqlite");

    private static BrowserConfig load() throws Exception {
        // setAccessible opens the private method, and invoke takes a null target because the
        // method is static.
        Method loadConfigOptions = BrowserBot.class.getDeclaredMethod("loadConfigOptions");
        loadConfigOptions.setAccessible(true);
        return (BrowserConfig) loadConfigOptions.invoke(null);
    }

    /** Makes the database from the shipped schema, with the given rows of flags. */
    private static void writeConfig(long[]... rows) throws Exception {
        String schema = new String(Files.readAllBytes(Paths.get("conf/tb_browser_config.sql")), StandardCharsets.UTF_8);
        // Takes the text from the first CREATE TABLE up to, but not including, the next semicolon,
        // so only that one statement reaches createTable.
        int start = schema.indexOf("CREATE TABLE");
        String createTable = schema.substring(start, schema.indexOf(';', start));
        new File(BrowserBot.LIB_DIR).mkdirs();
        SqlJetDb db = SqlJetDb.open(DB_FILE, true);
        try {
            db.beginTransaction(SqlJetTransactionMode.WRITE);
            db.createTable(createTable);
            for (long[] row : rows) {
                // The first value of each row is read back as ignoreCertErrors and the second as
                // enableCache, as firstRowIsUsed shows with (1,0) giving true,false.
                db.getTable("tb_browser_config").insert(row[0], row[1]);
            }
            db.commit();
        } finally {
            db.close();
        }
    }

    @After
    public void removeConfig() {
        DB_FILE.delete();
    }

    private static void assertConfig(boolean ignoreCertErrors, boolean enableCache) throws Exception {
        BrowserConfig config = load();
        assertEquals(ignoreCertErrors, config.getIgnoreCertErrors());
        assertEquals(enableCache, config.getEnableCache());
    }

    @Test
    public void firstRowIsUsed() throws Exception {
        // Rows (1,0) then (0,1) give true,false, so only the first row counts.
        writeConfig(new long[] {1, 0}, new long[] {0, 1});
        assertConfig(true, false);
    }

    @Test
    public void missingFileTableOrRowGivesTheDefaults() throws Exception {
        DB_FILE.delete();
        assertConfig(false, false);
        // the first load left an empty database file behind
        assertConfig(false, false);
        DB_FILE.delete();
        // With no rows, the table is created but left empty.
        writeConfig();
        assertConfig(false, false);
    }
}
