package jp.co.obnodex.openam.utils;

import com.sun.identity.shared.debug.Debug;

import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

/**
 * JDK-version-compatible access to the JEP&nbsp;290 serialisation filter API.
 *
 * <p>The filter API is either {@code java.io.ObjectInputFilter}, with the stream methods
 * {@code ObjectInputStream#getObjectInputFilter()} / {@code setObjectInputFilter(filter)},
 * or {@code sun.misc.ObjectInputFilter}, with the static stream methods
 * {@code ObjectInputFilter.Config.getObjectInputFilter(ois)} /
 * {@code setObjectInputFilter(ois, filter)}. Whichever is present is resolved reflectively
 * when this class is first used; callers use the parallel {@link Filter}/{@link FilterInfo}/
 * {@link Status} types below.</p>
 *
 * <p>If neither API is present, {@link #getObjectInputFilter(ObjectInputStream)} returns
 * {@code null} and installing a filter is a no-op (logging a warning once).</p>
 */
public final class ObjectInputFilterSupport {

    /**
     * The provisional decision for a class being considered for deserialisation, mirroring
     * the native {@code ObjectInputFilter.Status}.
     */
    public enum Status {
        /** The class is accepted for deserialisation. */
        ALLOWED,
        /** The class is rejected. */
        REJECTED,
        /** The filter has no opinion. */
        UNDECIDED
    }

    /** Information about a class being considered for deserialisation. */
    public interface FilterInfo {
        /** The class of the object being deserialised. */
        Class<?> serialClass();

        /** The array length. */
        long arrayLength();

        /** The current graph depth. */
        long depth();

        /** The current number of references encountered. */
        long references();

        /** The current number of bytes consumed from the stream. */
        long streamBytes();
    }

    /** A serialisation filter, mirroring the native {@code ObjectInputFilter}. */
    public interface Filter {
        /**
         * Determine whether the class described by <code>info</code> may be deserialised.
         * @param info information about the class being considered
         * @return the decision
         */
        Status checkInput(FilterInfo info);
    }

    private static final Debug DEBUG = Debug.getInstance("amUtil");
    /**
     * The API is resolved once, when the class is initialised. A null value means neither filter
     * API was found, and every public method checks for that first.
     */
    private static final Api API = Api.load();

    /**
     * Volatile so that threads see the flag promptly. Threads that race here may each log the
     * warning, but later calls stay silent.
     */
    private static volatile boolean unavailableLogged;

    private ObjectInputFilterSupport() {
    }

    /**
     * Whether the JVM provides a JEP&nbsp;290 filter API (see the class doc).
     *
     * @return <code>true</code> if serialisation filters can be applied, <code>false</code> if
     *         not
     */
    public static boolean isAvailable() {
        return API != null;
    }

    /**
     * Get the serialisation filter of an {@link ObjectInputStream}.
     * @param ois the stream
     * @return the stream's filter, or {@code null} if none is set, or if the JVM provides no
     *         filter API
     */
    public static Filter getObjectInputFilter(ObjectInputStream ois) {
        if (API == null) {
            return null;
        }
        final Object nativeFilter = API.invokeStreamMethod(API.getFilter, ois);
        // Only a filter that actually exists is wrapped, so null passes through as "no filter
        // set".
        return nativeFilter == null ? null : new NativeFilter(nativeFilter);
    }

    /**
     * Set the serialisation filter of an {@link ObjectInputStream}.
     * @param ois the stream
     * @param filter the filter to install
     * @return <code>true</code> if the filter was installed, <code>false</code> if the JVM
     *         provides no filter API and this was a no-op
     */
    public static boolean setObjectInputFilter(ObjectInputStream ois, Filter filter) {
        if (API == null) {
            if (!unavailableLogged) {
                unavailableLogged = true;
                DEBUG.warning("ObjectInputFilterSupport: this JVM provides no JEP 290 "
                        + "serialisation filter API (Java 8u121 or later is required), so "
                        + "deserialisation filters are not applied");
            }
            return false;
        }
        // The dynamic proxy implements the native interface, so the JVM can call it directly. The
        // class loader of this class must be able to see that interface.
        final Object nativeFilter = Proxy.newProxyInstance(
                ObjectInputFilterSupport.class.getClassLoader(),
                new Class<?>[] { API.filterInterface },
                new FilterHandler(filter));
        // Both set methods return void, so the result is ignored.
        API.invokeStreamMethod(API.setFilter, ois, nativeFilter);
        return true;
    }

    /** Reflective access to whichever JEP&nbsp;290 API this JVM offers. */
    private static final class Api {
        private static final String JAVA_IO_FILTER = "java.io.ObjectInputFilter";
        private static final String SUN_MISC_FILTER = "sun.misc.ObjectInputFilter";

        /** The native {@code ObjectInputFilter} interface (either package). */
        final Class<?> filterInterface;

        /** {@code checkInput(FilterInfo)}, also used to invoke a native filter. */
        final Method checkInput;

        /** Read the filter installed on a stream (instance or static form). */
        final Method getFilter;
        /** Install a filter on a stream (instance or static form). */
        final Method setFilter;

        final Method serialClass;
        final Method arrayLength;
        final Method depth;
        final Method references;
        final Method streamBytes;

        /** The native status constants, indexed by {@link Status#ordinal()}. */
        final Object[] statuses;

        private Api(final String filterName) throws ReflectiveOperationException {
            final ClassLoader loader = ObjectInputFilterSupport.class.getClassLoader();
            // Passing false to forName loads the classes without initialising them, which is
            // enough for looking up methods and enum constants.
            filterInterface = Class.forName(filterName, false, loader);
            final Class<?> infoInterface = Class.forName(filterName + "$FilterInfo", false, loader);
            final Class<?> statusClass = Class.forName(filterName + "$Status", false, loader);

            // Java's Method equality depends only on the declaring class, name and parameter
            // types. That is what lets FilterHandler recognise this call.
            checkInput = filterInterface.getMethod("checkInput", infoInterface);
            if (JAVA_IO_FILTER.equals(filterName)) {
                // java.io.ObjectInputFilter: instance methods on ObjectInputStream.
                getFilter = ObjectInputStream.class.getMethod("getObjectInputFilter");
                setFilter = ObjectInputStream.class.getMethod("setObjectInputFilter", filterInterface);
            } else {
                // sun.misc.ObjectInputFilter: static methods on the nested Config class,
                // taking the stream as their first parameter.
                final Class<?> config = Class.forName(filterName + "$Config", false, loader);
                getFilter = config.getMethod("getObjectInputFilter", ObjectInputStream.class);
                setFilter = config.getMethod("setObjectInputFilter", ObjectInputStream.class, filterInterface);
            }

            serialClass = infoInterface.getMethod("serialClass");
            arrayLength = infoInterface.getMethod("arrayLength");
            depth = infoInterface.getMethod("depth");
            references = infoInterface.getMethod("references");
            streamBytes = infoInterface.getMethod("streamBytes");

            // Our enum constants map to native constants by name. If a name has no native
            // counterpart, Enum.valueOf throws IllegalArgumentException, and load() treats that as
            // the API being unavailable.
            final Status[] values = Status.values();
            statuses = new Object[values.length];
            for (Status status : values) {
                statuses[status.ordinal()] = statusConstant(statusClass, status.name());
            }
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Object statusConstant(final Class<?> statusClass, final String name) {
            return Enum.valueOf((Class) statusClass, name);
        }

        /** Try to resolve the API, preferring {@code java.io.}, else {@code sun.misc.}. */
        static Api load() {
            for (String name : new String[] { JAVA_IO_FILTER, SUN_MISC_FILTER }) {
                try {
                    // Partial presence surfaces as any of these failures: a missing nested class,
                    // a missing method, a missing enum constant, or a linkage problem. Each one
                    // moves on to the next candidate.
                    return new Api(name);
                } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                    // Not available (or partially present); try the next, or conclude none.
                    if (DEBUG.messageEnabled()) {
                        DEBUG.message("ObjectInputFilterSupport: " + name
                                + " is not available: " + e);
                    }
                }
            }
            // Reached only when both candidates failed.
            return null;
        }

        /**
         * Invoke a stream-management method. The {@code java.io} form is an instance method
         * on {@code ObjectInputStream} (e.g. {@code ois.getObjectInputFilter()}), while the
         * {@code sun.misc} form is a static method carrying the stream as its first parameter
         * (e.g. {@code Config.getObjectInputFilter(ois)}).
         *
         * @param method the resolved native method
         * @param ois the stream
         * @param args any further arguments beyond the stream
         * @return the method's return value (<code>null</code> for a void method)
         */
        Object invokeStreamMethod(final Method method, final ObjectInputStream ois,
                final Object... args) {
            // A static method takes a null target, with the stream prepended to the arguments. An
            // instance method runs on the stream itself with the remaining arguments.
            if (Modifier.isStatic(method.getModifiers())) {
                final Object[] staticArgs = new Object[args.length + 1];
                staticArgs[0] = ois;
                System.arraycopy(args, 0, staticArgs, 1, args.length);
                return invoke(method, null, staticArgs);
            }
            return invoke(method, ois, args);
        }

        /** Map a native {@code Status} to ours (the enum names match). */
        Status toStatus(final Object nativeStatus) {
            // Fails with IllegalArgumentException if the JVM returns a status name that this enum
            // does not have.
            return Status.valueOf(((Enum<?>) nativeStatus).name());
        }

        /** Map one of our {@link Status} values to the corresponding native constant. */
        Object toNative(final Status status) {
            // Relies on the constructor having filled statuses for every ordinal.
            return statuses[status.ordinal()];
        }
    }

    /** Invoke a reflective call, re-throwing the target's failure unchecked. */
    private static Object invoke(final Method method, final Object target, final Object... args) {
        try {
            return method.invoke(target, args);
        } catch (final InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the filter's own exception. Unchecked
            // causes propagate unchanged, and checked causes are wrapped.
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adapts our {@link Filter} to the native filter interface, for use as a dynamic proxy. */
    private static final class FilterHandler implements InvocationHandler {
        private final Filter filter;

        FilterHandler(final Filter filter) {
            this.filter = filter;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) {
            // The JVM calls checkInput with exactly one argument, the native FilterInfo.
            if (method.equals(API.checkInput)) {
                return API.toNative(filter.checkInput(new NativeFilterInfo(args[0])));
            }
            final String name = method.getName();
            // Identity equality and the identity hash code keep the proxy consistent with itself
            // when it is used as a key or compared.
            if ("equals".equals(name) && args != null && args.length == 1) {
                return proxy == args[0];
            }
            if ("hashCode".equals(name) && (args == null || args.length == 0)) {
                return System.identityHashCode(proxy);
            }
            if ("toString".equals(name) && (args == null || args.length == 0)) {
                return "ObjectInputFilterSupport[" + filter + "]";
            }
            // Any other interface method, including default methods of the native interface, is
            // unsupported.
            throw new UnsupportedOperationException(method.toString());
        }
    }

    /** Adapts a native {@code FilterInfo} to our {@link FilterInfo}. */
    private static final class NativeFilterInfo implements FilterInfo {
        private final Object nativeInfo;
        private final Class<?> serialClass;
        private final long arrayLength;
        private final long depth;
        private final long references;
        private final long streamBytes;

        NativeFilterInfo(final Object nativeInfo) {
            // The native object is kept so that NativeFilter can hand it back to a native filter
            // unchanged.
            this.nativeInfo = nativeInfo;
            // Read all values once up front.
            this.serialClass = (Class<?>) invoke(API.serialClass, nativeInfo);
            // Reflection boxes the primitive long result, so it is cast to Long and unboxed.
            this.arrayLength = (Long) invoke(API.arrayLength, nativeInfo);
            this.depth = (Long) invoke(API.depth, nativeInfo);
            this.references = (Long) invoke(API.references, nativeInfo);
            this.streamBytes = (Long) invoke(API.streamBytes, nativeInfo);
        }

        @Override
        public Class<?> serialClass() {
            return serialClass;
        }

        @Override
        public long arrayLength() {
            return arrayLength;
        }

        @Override
        public long depth() {
            return depth;
        }

        @Override
        public long references() {
            return references;
        }

        @Override
        public long streamBytes() {
            return streamBytes;
        }
    }

    /** Adapts a native filter to our {@link Filter}. */
    private static final class NativeFilter implements Filter {
        private final Object nativeFilter;

        NativeFilter(final Object nativeFilter) {
            this.nativeFilter = nativeFilter;
        }

        @Override
        public Status checkInput(final FilterInfo info) {
            // A native filter can only take the JVM's own FilterInfo object. Info built elsewhere
            // has nothing to pass.
            if (!(info instanceof NativeFilterInfo)) {
                throw new IllegalArgumentException(
                        "A JVM filter can only check the info of a JVM filter call");
            }
            final Object result = invoke(API.checkInput, nativeFilter,
                    ((NativeFilterInfo) info).nativeInfo);
            return API.toStatus(result);
        }

        @Override
        public String toString() {
            return String.valueOf(nativeFilter);
        }
    }
}
