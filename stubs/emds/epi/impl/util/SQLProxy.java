// Stand-in for the server platform's class emds.epi.impl.util.SQLProxy.
package emds.epi.impl.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The invocation handler behind a java.lang.reflect.Proxy that wraps a JDBC object: every call
 * goes to the wrapped object.
 */
public class SQLProxy<T> implements InvocationHandler {

    private final T sqlObject;

    public SQLProxy(T sqlObject) {
        this.sqlObject = sqlObject;
    }

    /** The wrapped JDBC object. */
    public T getSqlObject() {
        return sqlObject;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(sqlObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
