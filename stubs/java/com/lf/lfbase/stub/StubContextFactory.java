package com.lf.lfbase.stub;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stands in for SQL Server in tests (test-only, set by Surefire's system property java.naming.factory.initial):
 * its Context binds java:comp/env/jdbc/lfDS, the name sql/JndiConnector looks up, to a {@link StubDataSource}
 * over an in-memory H2 database that gets the schema on first use. Other names: NameNotFoundException.
 */
public class StubContextFactory implements InitialContextFactory {

    public static final String NAME = "java:comp/env/jdbc/lfDS";

    private static final StubDataSource DATA_SOURCE = new StubDataSource();

    static {
        DATA_SOURCE.setUrl("jdbc:h2:mem:lftest");
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(StubContextFactory.class.getClassLoader(),
                new Class<?>[] { Context.class }, (proxy, m, args) -> {
                    switch (m.getName()) {
                    case "lookup":
                        if (NAME.equals(String.valueOf(args[0]))) {
                            return DATA_SOURCE;
                        }
                        throw new NameNotFoundException(String.valueOf(args[0]));
                    case "close":
                        return null;
                    case "getEnvironment":
                        return new Hashtable<>(environment == null ? new Hashtable<>() : environment);
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "StubContext";
                    default:
                        throw new OperationNotSupportedException("StubContext: " + m.getName());
                    }
                });
    }
}
