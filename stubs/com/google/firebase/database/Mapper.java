// Part of the Firebase Realtime Database stand-in (firebase-database is not served to this build):
// turns Java values into tree nodes and back. Objects map as Firebase documents it: properties come
// from public getX()/isX() getters not marked @Exclude, and reading fills the field of the same name.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * toTree turns written values into nodes. Reads go through toJava for untyped values, or through
 * convert, which coerces numbers and walks maps, lists and objects by their declared generic
 * types.
 */
final class Mapper {
    private Mapper() {
    }

    /** A node: null, String, Boolean, Long, Double or a non-empty map of nodes. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            double d = n.doubleValue();
            boolean fraction = n instanceof Double || n instanceof Float;
            return fraction && (d != Math.rint(d) || Math.abs(d) > 1e15) ? (Object) d : (Object) n.longValue();
        }
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            // A map shaped like ServerValue.TIMESTAMP is replaced with the device clock at write
            // time, where the real database fills in server time.
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> e : m.entrySet()) {
                put(map, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) {
                put(map, Integer.toString(i++), item);
            }
        } else {
            try {
                for (Map.Entry<String, Method> e : getters(value.getClass()).entrySet()) {
                    put(map, e.getKey(), e.getValue().invoke(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to serialize " + value.getClass().getName(), e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        Object node = toTree(value);
        if (node != null) {
            map.put(key, node);
        }
    }

    /** Plain Java values: maps whose keys are mostly 0..n become lists, as Firebase does. */
    static Object toJava(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        for (Object key : map.keySet()) {
            String k = (String) key;
            if (!k.matches("0|[1-9][0-9]{0,8}")) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toJava(map.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put((String) e.getKey(), toJava(e.getValue()));
        }
        return out;
    }

    /** A node read as the given type, with numbers coerced (a stored long reads as Integer or Double too). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        Class<?> raw = rawClass(type);
        if (node == null || raw == Object.class) {
            return toJava(node);
        }
        if (node instanceof Number) {
            Number n = (Number) node;
            if (raw == Integer.class || raw == int.class) {
                return n.intValue();
            } else if (raw == Long.class || raw == long.class) {
                return n.longValue();
            } else if (raw == Double.class || raw == double.class) {
                return n.doubleValue();
            } else if (raw == Float.class || raw == float.class) {
                return n.floatValue();
            } else if (raw == Number.class) {
                return n;
            }
        } else if (node instanceof String && raw.isEnum()) {
            return Enum.valueOf((Class<Enum>) raw, (String) node);
        } else if (!(node instanceof Map) && (raw.isInstance(node) || raw == boolean.class && node instanceof Boolean)) {
            return node;
        }
        try {
            if (Map.class.isAssignableFrom(raw) && node instanceof Map) {
                Map<String, Object> map = raw.isInterface() ? new HashMap<>() : (Map<String, Object>) create(raw);
                for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                    map.put((String) e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
                }
                return map;
            }
            Object plain = toJava(node);
            if (Collection.class.isAssignableFrom(raw) && plain instanceof List) {
                Collection<Object> list = raw.isInterface() ? new ArrayList<>() : (Collection<Object>) create(raw);
                for (int i = 0; i < ((List<?>) plain).size(); i++) {
                    list.add(convert(((Map<?, ?>) node).get(Integer.toString(i)), typeArgument(type, 0)));
                }
                return list;
            }
            // Only properties that have a getter are filled, and they go straight into the field
            // of that name. Setters are never called, and a node key with no matching getter is
            // skipped, whereas the real mapper fills objects through setters or public fields.
            if (node instanceof Map && !raw.isInterface() && !raw.getName().startsWith("java.")) {
                Object object = create(raw);
                Map<?, ?> map = (Map<?, ?>) node;
                for (String property : getters(raw).keySet()) {
                    Field field = field(raw, property);
                    Object value = map.get(property);
                    if (field != null && value != null) {
                        field.set(object, convert(value, field.getGenericType()));
                    }
                }
                return object;
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read into " + raw.getName(), e);
        }
        throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + raw.getName());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            return rawClass(((WildcardType) type).getUpperBounds()[0]);
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Object create(Class<?> c) throws ReflectiveOperationException {
        Constructor<?> constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    /** Properties from public getX()/isX() getters: "getTotal_rating" gives "total_rating". */
    private static Map<String, Method> getters(Class<?> c) {
        Map<String, Method> getters = new HashMap<>();
        for (Method m : c.getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || m.getParameterCount() != 0 || m.getReturnType() == void.class
                    || Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.getDeclaringClass() == Object.class
                    || m.isAnnotationPresent(Exclude.class)) {
                continue;
            }
            char[] property = name.substring(prefix).toCharArray();
            for (int i = 0; i < property.length && Character.isUpperCase(property[i]); i++) {
                property[i] = Character.toLowerCase(property[i]);
            }
            getters.put(new String(property), m);
        }
        return getters;
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        return null;
    }
}
