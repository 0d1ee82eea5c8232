package com.wm.app.prt;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Service;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the package once per test run, as the host does, and empties every table before each test.
 */
public abstract class PrtTestBase
{
    public static final String URL = "jdbc:h2:mem:prttest;DB_CLOSE_DELAY=-1";
    public static final Path PACKAGES;

    static {
        try {
            PACKAGES = Files.createTempDirectory("prt-packages");
            System.setProperty("watt.prt.jdbcURL", URL);
            System.setProperty("watt.prt.packagesDir", PACKAGES.toString());
            PRTStartup.startup(System.getProperties());
            // let the cleaner's first run, which the start schedules at once, end before any test
            Scheduler.getCron().submit(Thread::yield).get();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @BeforeEach
    void cleanDatabase() throws Exception
    {
        List<String> tables = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = 'PUBLIC'")) {
                while (rs.next()) tables.add(rs.getString(1));
            }
            for (String t : tables) s.executeUpdate("delete from " + t);
        }
        pub.jms.received.clear();
        pub.publish.received.clear();
        pub.event.nerv.received.clear();
        wm.task.taskclient.received.clear();
        AuditLogManager.records.clear();
    }

    /** An event of the type, of no subprocess. */
    public static Event evt(String type)
    {
        return new Event(type, -1, -1, null, null);
    }

    public static EventIdentifier id(Event e)
    {
        return EventIdentifier.createEventIdentifier(e);
    }

    /** A new instance id: a 36-character id and the iteration 1. */
    public static String newPid()
    {
        return UUID.randomUUID() + ":1";
    }

    /** A model id no other test uses, so the QoS cache holds nothing for it. */
    public static ModelIdentifier newModel()
    {
        return new ModelIdentifier("M" + UUID.randomUUID().toString().substring(0, 8), "1");
    }

    /** Creates a running instance of the model, as the engine does. */
    public static String newInstance(ModelIdentifier mid) throws Exception
    {
        String pid = newPid();
        StorageJDBC.createProcessInstance(pid, mid, null);
        return pid;
    }

    /** Adds the model's definition row with the given logging level and volatile tracking flag. */
    public static void defineModel(ModelIdentifier mid, int loggingLevel, int volatileTracking) throws Exception
    {
        update("insert into WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, ENABLED, LOGTRANSITIONS,"
            + " LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, TOOLVERSION,"
            + " EVENTLOGGINGLEVEL, TRACKINGENABLED, INSTANCELOGGING) values (?, ?, 1, 1, 1, ?, ?, 0, 0, null, 4, 0, 1, 0)",
            mid.getModelId(), mid.getModelVersion(), loggingLevel, volatileTracking);
    }

    /** Writes a fragment file into the package's folder. */
    public static void writeFragment(String pkg, String file, String xml) throws Exception
    {
        Path dir = Files.createDirectories(PACKAGES.resolve(pkg));
        Files.writeString(dir.resolve(file), xml);
    }

    /** A document of the key/value pairs. */
    public static IData doc(Object... keyValues)
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (int i = 0; i < keyValues.length; i += 2) IDataUtil.put(c, (String) keyValues[i], keyValues[i + 1]);
        c.destroy();
        return d;
    }

    /** The value at the path of keys in nested documents. */
    public static Object at(Object d, String... path)
    {
        for (String k : path) d = IDataUtil.get(((IData) d).getCursor(), k);
        return d;
    }

    /** Invokes a service by name with key/value pairs, as the host does, and returns the output pipeline. */
    public static IData invoke(String service, Object... keyValues) throws Exception
    {
        return Service.doInvoke(NSName.create(service), doc(keyValues));
    }

    public static String get(IData pipe, String key)
    {
        return IDataUtil.getString(pipe.getCursor(), key);
    }

    public static void update(String sql, Object... args) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
            p.executeUpdate();
        }
    }

    /** The first column of the first row, or null. */
    public static Object query(String sql, Object... args) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL); PreparedStatement p = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) p.setObject(i + 1, args[i]);
            try (ResultSet rs = p.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    public static int count(String table, String where, Object... args) throws Exception
    {
        return ((Number) query("select count(*) from " + table + " where " + where, args)).intValue();
    }
}
